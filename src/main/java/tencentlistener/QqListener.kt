/*
 * Maps QQ login answers to LoginResult. The token comes from the response's access_token field and
 * is empty when that field is absent. A cancel gives -2.
 */
package tencentlistener

import org.json.JSONObject
import socialsdata.LoginResult

class QqListener(callback: (LoginResult) -> Unit) : TencentListener<LoginResult>(callback) {

    override fun completed(response: Any?) =
        LoginResult(true, 0, token = (response as? JSONObject)?.optString("access_token"), message = "授权成功")

    override fun cancelled() = LoginResult(false, -2, message = "授权取消")

    override fun failed() = LoginResult.failed()
}
