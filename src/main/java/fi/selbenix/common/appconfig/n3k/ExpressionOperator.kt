package fi.selbenix.common.appconfig.n3k

/**
 * Binary operators of the layout expressions; ExpressionOperatorDeserializer maps the symbols.
 */
enum class ExpressionOperator {
    /**
     * A new constant also needs its symbol in ExpressionOperatorDeserializer.
     */
    NIL_COALESCE,
    AND,
    OR,
    NOT_EQUALS,
    EQUALS,
    GTE,
    LTE,
    GT,
    LT,
    SUBTRACTION,
    ADDITION,
    DIVISION,
    MULTIPLICATION,
}
