// Stand-in for an outside SDK's set-up call (Application.onCreate) that the code does not let
// anyone identify, so no served package can stand for it: it accepts the call and does nothing.
package t4

object a_2 {
    fun a(option: Any): a_2 = this

    fun c(enabled: Boolean) {}
}
