/*
 * Maps QZone share answers to ShareResult. A success ignores the response, a cancel gives -2, and
 * an error gives failed().
 */
package tencentlistener

import socialsdata.ShareResult

class QzoneListener(callback: (ShareResult) -> Unit) : TencentListener<ShareResult>(callback) {

    override fun completed(response: Any?) = ShareResult(true, 0, message = "分享成功")

    override fun cancelled() = ShareResult(false, -2, message = "分享取消")

    override fun failed() = ShareResult.failed()
}
