package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.n3k.functions.areSameDay
import fi.selbenix.maggio.library.n3k.functions.colorLightDarkFunc
import fi.selbenix.maggio.library.n3k.functions.colorSingleFunc
import fi.selbenix.maggio.library.n3k.functions.colorWithAlphaFunc
import fi.selbenix.maggio.library.n3k.functions.getAttrFunc
import fi.selbenix.maggio.library.n3k.functions.isEmptyFunc
import fi.selbenix.maggio.library.n3k.functions.isNilFunc
import fi.selbenix.maggio.library.n3k.functions.isSameYear
import fi.selbenix.maggio.library.n3k.functions.isToday
import fi.selbenix.maggio.library.n3k.functions.lengthFunc
import fi.selbenix.maggio.library.n3k.functions.numberAsInt
import fi.selbenix.maggio.library.n3k.functions.roundFunc
import fi.selbenix.maggio.library.n3k.functions.textAlignmentFunc
import fi.selbenix.maggio.library.n3k.functions.wrapDoubleDoubleDoubleFunc2
import fi.selbenix.maggio.library.n3k.functions.wrapDoubleDoubleFunc1
import fi.selbenix.maggio.library.n3k.functions.wrapIntBoolFunc1
import fi.selbenix.maggio.library.n3k.functions.wrapStringStringFunc1
import fi.selbenix.maggio.library.n3k.functions.zeroPadFunc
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
 * Builds the root namespace of names available to layout expressions. The environment supplies the
 * locale for case conversion.
 */
fun makeStandardFunctions(environment: FunctionEnvironment = DynamicFunctionEnvironment): MapNamespace {
    return MapNamespace(makeStandardFunctionsMap(environment))
}

/**
 * Colors are packed ARGB ints, so -1 is opaque white and -16777216 is opaque black. Names map
 * either to plain values, to macros or to AnyFunc callables.
 */
fun makeStandardFunctionsMap(environment: FunctionEnvironment = DynamicFunctionEnvironment): Map<String, Any> {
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
            "filter" to Filter,
            "if" to If,
            "lastWhere" to LastWhere,
            "optMap" to OptMap,
            "areSameDay" to
                AnyFunc { args ->
                    if (args.size != 2) throw RunError.BadNumberOfArguments(2, args.size)

                    // Unlike the other date functions, a null argument here fails conversion
                    // instead of yielding null.
                    val day1 = args[0] as? Date ?: throw RunError.ParameterConversionFailure(0, args[0], Date::class.toString())
                    val day2 = args[1] as? Date ?: throw RunError.ParameterConversionFailure(1, args[1], Date::class.toString())

                    return@AnyFunc day1.areSameDay(day2)
                },
            "ceil" to ({ value: Double -> ceil(value) }).wrapDoubleDoubleFunc1(),
            "color" to colorSingleFunc,
            "colorLightDark" to colorLightDarkFunc,
            "colorWithAlpha" to colorWithAlphaFunc,
            "double" to
                AnyFunc { args ->
                    if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
                    // A null argument passes through as null, so missing data flows on rather than
                    // failing. The same rule holds for "int", "not", "font", "url", "isToday" and
                    // "isSameYear".
                    if (args[0] == null) {
                        return@AnyFunc null
                    }

                    // Any value that asDouble accepts is allowed here; anything else raises a
                    // conversion error reporting argument index 0.
                    val num =
                        args[0]?.asDouble()
                            ?: throw RunError.ParameterConversionFailure(0, args[0], Double::class.javaObjectType.kotlin.toString())

                    return@AnyFunc num.toDouble()
                },
            "floor" to ({ value: Double -> floor(value) }).wrapDoubleDoubleFunc1(),
            "font" to
                AnyFunc { args ->
                    return@AnyFunc when {
                        // The arity check comes first, so a wrong argument count throws even when
                        // the first argument is null.
                        args.size != 1 -> throw RunError.BadNumberOfArguments(1, args.size)
                        args[0] == null -> null
                        else -> args[0] as? String ?: throw RunError.ParameterConversionFailure(0, args[0], String::class.toString())
                    }
                },
            "getAttr" to getAttrFunc,
            "int" to
                AnyFunc { args ->
                    if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
                    // numberAsInt decides which inputs count as integers; values it rejects raise
                    // a conversion error rather than being truncated here.
                    if (args[0] == null) return@AnyFunc null

                    val num =
                        numberAsInt(args[0])
                            ?: throw RunError.ParameterConversionFailure(0, args[0], Int::class.javaObjectType.kotlin.toString())

                    return@AnyFunc num.toInt()
                },
            "isEmpty" to isEmptyFunc,
            "isEven" to ({ value: Int -> value % 2 == 0 }).wrapIntBoolFunc1(),
            "isNil" to isNilFunc,
            "isOdd" to ({ value: Int -> value % 2 != 0 }).wrapIntBoolFunc1(),
            "isSameYear" to
                AnyFunc { args ->
                    if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
                    if (args[0] == null) return@AnyFunc null

                    // Compares the date's year with the current year, so the result depends on
                    // when it is evaluated.
                    val date = args[0] as? Date ?: throw RunError.ParameterConversionFailure(0, args[0], Date::class.toString())

                    return@AnyFunc date.isSameYear()
                },
            "isToday" to
                AnyFunc { args ->
                    if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
                    if (args[0] == null) return@AnyFunc null

                    val date = args[0] as? Date ?: throw RunError.ParameterConversionFailure(0, args[0], Date::class.toString())

                    return@AnyFunc date.isToday()
                },
            "length" to lengthFunc,
            "lowercase" to
                (
                    { input: String ->
                        input.lowercase(environment.locale)
                    }
                ).wrapStringStringFunc1(),
            "max" to ({ first: Double, second: Double -> max(first, second) }).wrapDoubleDoubleDoubleFunc2(),
            "min" to ({ first: Double, second: Double -> min(first, second) }).wrapDoubleDoubleDoubleFunc2(),
            "not" to
                AnyFunc { args ->
                    if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
                    // Strictly Boolean: a number or string is not coerced and raises a conversion
                    // error.
                    if (args[0] == null) return@AnyFunc null

                    val bool =
                        args[0] as? Boolean
                            ?: throw RunError.ParameterConversionFailure(0, args[0], Boolean::class.javaObjectType.kotlin.toString())

                    return@AnyFunc !bool
                },
            "round" to roundFunc,
            "textAlignment" to textAlignmentFunc,
            "uppercase" to
                (
                    { input: String ->
                        input.uppercase(environment.locale)
                    }
                ).wrapStringStringFunc1(),
            "url" to
                AnyFunc { args ->
                    return@AnyFunc when {
                        // The argument is returned as the same string with no parsing, so
                        // malformed URLs are not rejected at this point.
                        args.size != 1 -> throw RunError.BadNumberOfArguments(1, args.size)
                        args[0] == null -> null
                        else -> args[0] as? String ?: throw RunError.ParameterConversionFailure(0, args[0], String::class.toString())
                    }
                },
            "zeroPad" to zeroPadFunc,
        )

    return map
}
