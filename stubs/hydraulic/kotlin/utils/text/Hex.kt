// Stand-in for the maker's unpublished text utilities: only the member this project calls.
package hydraulic.kotlin.utils.text

import java.util.HexFormat

fun ByteArray.toHexString(): String = HexFormat.of().formatHex(this)
