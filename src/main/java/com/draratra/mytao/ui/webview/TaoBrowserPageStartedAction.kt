/*
 * When invoked, emits false on the fragment's progress subject.
 */
package com.draratra.mytao.ui.webview

class TaoBrowserPageStartedAction(val browser: WebViewFragment.TAOBrowser) : () -> Unit {
    override fun invoke() {
        browser.fragment.progressSubject.onNext(false)
    }
}
