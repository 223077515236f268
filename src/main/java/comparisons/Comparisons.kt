/*
 * Gives null-tolerant comparison, and naturalOrder returns the shared NaturalOrderComparator cast
 * to the caller's type.
 */
package comparisons

fun <T : Comparable<*>> compareValues(a: T?, b: T?): Int {
    // The identity check also makes two nulls equal; otherwise a null sorts first.
    if (a === b) return 0
    if (a == null) return -1
    if (b == null) return 1
    @Suppress("UNCHECKED_CAST")
    return (a as Comparable<Any>).compareTo(b)
}

@Suppress("UNCHECKED_CAST")
fun <T : Comparable<T>> naturalOrder(): Comparator<T> = NaturalOrderComparator as Comparator<T>
