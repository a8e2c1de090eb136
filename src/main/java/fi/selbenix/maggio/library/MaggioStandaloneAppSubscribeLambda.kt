package fi.selbenix.maggio.library

import fi.selbenix.rxjava.SingleEmitter
import fi.selbenix.rxjava.SingleOnSubscribe

// Routes a subscription to one of the app's single sources, selected by classId.
class MaggioStandaloneAppSubscribeLambda
    constructor(val app: MaggioStandaloneApp, val classId: Int) : SingleOnSubscribe<Any> {
    override fun subscribe(emitter: SingleEmitter<Any>) {
        when (classId) {
            0 -> app.subscribe0(emitter)
            1 -> app.subscribe1(emitter)
            2 -> app.subscribe2(emitter)
            else -> app.subscribe3(emitter)
        }
    }
}
