/*
 * Builds the table of names that layout expressions can reference: fixed colors, literal values,
 * macros and callable functions, each keyed by the name used in an expression.
 * makeStandardFunctions wraps the map in a MapNamespace, and the environment is read only by the
 * lowercase and uppercase entries, for their locale. Most inline AnyFunc entries share one
 * contract. A wrong argument count throws BadNumberOfArguments, a null argument yields null, and a
 * value of the wrong type throws ParameterConversionFailure carrying the argument index, the value
 * and the expected type name.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.n3k.functions.ColorFunctionsKt
import fi.selbenix.maggio.library.n3k.functions.DateFunctionsKt
import fi.selbenix.maggio.library.n3k.functions.GetAttrKt
import fi.selbenix.maggio.library.n3k.functions.HelperTypesKt
import fi.selbenix.maggio.library.n3k.functions.IsEmptyKt
import fi.selbenix.maggio.library.n3k.functions.IsNilKt
import fi.selbenix.maggio.library.n3k.functions.LengthKt
import fi.selbenix.maggio.library.n3k.functions.TextAlignmentKt
import fi.selbenix.maggio.library.n3k.functions.roundFunc
import fi.selbenix.maggio.library.n3k.functions.ZeroPadKt
import fi.selbenix.maggio.library.n3k.macros.DateFormat
import fi.selbenix.maggio.library.n3k.macros.Filter
import fi.selbenix.maggio.library.n3k.macros.If
import fi.selbenix.maggio.library.n3k.macros.LastWhere
import fi.selbenix.maggio.library.n3k.macros.OptMap
import java.util.Date
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Each call builds a new map and a new namespace, so nothing is shared between calls.
 */
fun makeStandardFunctions(environment: FunctionEnvironment = DynamicFunctionEnvironment): MapNamespace {
    return MapNamespace(makeStandardFunctionsMap(environment))
}

/**
 * The lowercase and uppercase lambdas capture environment and read its locale each time they run,
 * not once while the map is built.
 */
fun makeStandardFunctionsMap(environment: FunctionEnvironment = DynamicFunctionEnvironment): Map<String, Any> {
    // mapOf keeps only the last value for a repeated key, so a duplicate name would silently
    // replace an earlier entry. isEven and isOdd use Kotlin's remainder, which keeps the sign: for
    // -3 it is -1, so isOdd reports true and isEven false.
    val map =
        mapOf(
            "clearColor" to DisplayColorVariants.clear,
            "amberColor" to DisplayColorVariants.single(-16640),
            "azureColor" to DisplayColorVariants.single(-16744449),
            "blueColor" to DisplayColorVariants.single(-16776961),
            "blackColor" to DisplayColorVariants.single(-16777216),
            "cadmiumColor" to DisplayColorVariants.single(-1900510),
            "celadonColor" to DisplayColorVariants.single(-5447249),
            "cyanColor" to DisplayColorVariants.single(-16711681),
            "greenColor" to DisplayColorVariants.single(-16711936),
            "indigoColor" to DisplayColorVariants.single(-11861886),
            "lavenderColor" to DisplayColorVariants.single(-738305),
            "limeColor" to DisplayColorVariants.single(-4194560),
            "magentaColor" to DisplayColorVariants.single(-65281),
            "orangeColor" to DisplayColorVariants.single(-23296),
            "pinkColor" to DisplayColorVariants.single(-16181),
            "redColor" to DisplayColorVariants.single(-65536),
            "violetColor" to DisplayColorVariants.single(-1146130),
            "whiteColor" to DisplayColorVariants.single(-1),
            "yellowColor" to DisplayColorVariants.single(-256),

            // values
            "false" to false,
            "true" to true,
            "platform" to "Android",
            "version" to 2023050550,

            // macros
            "dateFormat" to DateFormat,
            "filter" to Filter.INSTANCE,
            "if" to If.INSTANCE,
            "lastWhere" to LastWhere.INSTANCE,
            "optMap" to OptMap.INSTANCE,
            "areSameDay" to
                AnyFunc { args ->
                    if (args.size != 2) throw RunError.BadNumberOfArguments(2, args.size)

                    // Unlike the one-argument date functions, this one does not pass null through:
                    // a null fails the Date cast and throws ParameterConversionFailure for that
                    // index.
                    val day1 = args[0] as? Date ?: throw RunError.ParameterConversionFailure(0, args[0], Date::class.toString())
                    val day2 = args[1] as? Date ?: throw RunError.ParameterConversionFailure(1, args[1], Date::class.toString())

                    return@AnyFunc DateFunctionsKt.areSameDay(day1, day2)
                },
            "ceil" to HelperTypesKt.wrapDoubleDoubleFunc1 { value: Double -> ceil(value) },
            "color" to ColorFunctionsKt.getColorSingleFunc(),
            "colorLightDark" to ColorFunctionsKt.getColorLightDarkFunc(),
            "colorWithAlpha" to ColorFunctionsKt.getColorWithAlphaFunc(),
            "double" to
                AnyFunc { args ->
                    if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
                    // Null is checked before conversion, so it returns null instead of reaching
                    // asDouble.
                    if (args[0] == null) {
                        return@AnyFunc null
                    }

                    // Any other value that asDouble cannot turn into a number throws, naming the
                    // boxed Double type as the expected one.
                    val num =
                        args[0]?.asDouble()
                            ?: throw RunError.ParameterConversionFailure(0, args[0], Double::class.javaObjectType.kotlin.toString())

                    return@AnyFunc num.toDouble()
                },
            "floor" to HelperTypesKt.wrapDoubleDoubleFunc1 { value: Double -> floor(value) },
            "font" to
                AnyFunc { args ->
                    return@AnyFunc when {
                        // The string is returned unchanged, because this entry only checks arity
                        // and type and does not look the font up.
                        args.size != 1 -> throw RunError.BadNumberOfArguments(1, args.size)
                        args[0] == null -> null
                        else -> args[0] as? String ?: throw RunError.ParameterConversionFailure(0, args[0], String::class.toString())
                    }
                },
            "getAttr" to GetAttrKt.getGetAttrFunc(),
            "int" to
                AnyFunc { args ->
                    if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
                    // Conversion goes through numberAsInt, and a value it rejects throws with the
                    // boxed Int type named as expected.
                    if (args[0] == null) return@AnyFunc null

                    val num =
                        HelperTypesKt.numberAsInt(args[0])
                            ?: throw RunError.ParameterConversionFailure(0, args[0], Int::class.javaObjectType.kotlin.toString())

                    return@AnyFunc num.toInt()
                },
            "isEmpty" to IsEmptyKt.isEmptyFunc(),
            "isEven" to HelperTypesKt.wrapIntBoolFunc1 { value: Int -> value % 2 == 0 },
            "isNil" to IsNilKt.isNilFunc(),
            "isOdd" to HelperTypesKt.wrapIntBoolFunc1 { value: Int -> value % 2 != 0 },
            "isSameYear" to
                AnyFunc { args ->
                    if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
                    // A null date yields null rather than false, so a caller testing the result
                    // must handle three outcomes.
                    if (args[0] == null) return@AnyFunc null

                    val date = args[0] as? Date ?: throw RunError.ParameterConversionFailure(0, args[0], Date::class.toString())

                    return@AnyFunc DateFunctionsKt.isSameYear(date)
                },
            "isToday" to
                AnyFunc { args ->
                    if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
                    // isToday follows the same contract as isSameYear: a null date gives null, and
                    // any value that is not a Date throws.
                    if (args[0] == null) return@AnyFunc null

                    val date = args[0] as? Date ?: throw RunError.ParameterConversionFailure(0, args[0], Date::class.toString())

                    return@AnyFunc DateFunctionsKt.isToday(date)
                },
            "length" to LengthKt.getLengthFunc(),
            "lowercase" to
                HelperTypesKt.wrapStringStringFunc1(
                    { input: String ->
                        input.lowercase(environment.locale)
                    }
                ),
            "max" to HelperTypesKt.wrapDoubleDoubleDoubleFunc2 { first: Double, second: Double -> max(first, second) },
            "min" to HelperTypesKt.wrapDoubleDoubleDoubleFunc2 { first: Double, second: Double -> min(first, second) },
            "not" to
                AnyFunc { args ->
                    if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
                    // Only a real Boolean is accepted, so passing a number or a string throws
                    // instead of being treated as falsy.
                    if (args[0] == null) return@AnyFunc null

                    val bool =
                        args[0] as? Boolean
                            ?: throw RunError.ParameterConversionFailure(0, args[0], Boolean::class.javaObjectType.kotlin.toString())

                    return@AnyFunc !bool
                },
            "round" to roundFunc,
            "textAlignment" to TextAlignmentKt.getTextAlignmentFunc(),
            "uppercase" to
                HelperTypesKt.wrapStringStringFunc1(
                    { input: String ->
                        input.uppercase(environment.locale)
                    }
                ),
            "url" to
                AnyFunc { args ->
                    return@AnyFunc when {
                        // As with font, the string passes through as is, and no URL parsing or
                        // validation is done here.
                        args.size != 1 -> throw RunError.BadNumberOfArguments(1, args.size)
                        args[0] == null -> null
                        else -> args[0] as? String ?: throw RunError.ParameterConversionFailure(0, args[0], String::class.toString())
                    }
                },
            "zeroPad" to ZeroPadKt.getZeroPadFunc(),
        )

    return map
}
