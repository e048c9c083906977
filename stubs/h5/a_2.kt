// Stand-in for the option that the unidentified SDK's set-up call takes (see stubs/t4/a_2.kt).
package h5

object a_2 {
    val a = Any()
}
