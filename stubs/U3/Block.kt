/*
 * Stand-in for Kotlin's Function0 under the short name the vault code uses (U3.Block): a function
 * of no argument returning a value.
 */
package U3

typealias Block<R> = () -> R
