// Stands in for the maker's examples workbench constants: the response status the workbench does not
// log (passed on to the workbench as unloggedResponseCode).
package io.ralraro.openapi.a.d.a.a

object l {
    const val dh: Int = 400
}
