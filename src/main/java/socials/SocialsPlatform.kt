/*
 * The social platforms that a provider can be registered or called for.
 */
package socials

enum class SocialsPlatform {
    QQ,
    QZONE,
    Wechat,
    WechatCircle
}
