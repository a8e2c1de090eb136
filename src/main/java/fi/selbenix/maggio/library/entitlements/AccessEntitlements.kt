/*
 * Describes what a user may open, built only through three factories: no access, everything, or a
 * named product list. The private constructor keeps accessToProducts null unless a list was passed
 * in.
 */
package fi.selbenix.maggio.library.entitlements

class AccessEntitlements private constructor(
	val accessToEverything: Boolean,
	val accessToProducts: List<String>?
) {
	companion object {
		fun noAccessEntitlements(): AccessEntitlements {
			return AccessEntitlements(
				accessToEverything = false,
				accessToProducts = null
			)
		}

		fun allAccessEntitlements(): AccessEntitlements {
			return AccessEntitlements(
				accessToEverything = true,
				accessToProducts = null
			)
		}

		fun accessToProducts(products: List<String>): AccessEntitlements {
			return AccessEntitlements(
				accessToEverything = false,
				accessToProducts = products
			)
		}
	}
}
