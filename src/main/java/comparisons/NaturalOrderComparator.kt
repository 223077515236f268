/*
 * Singleton comparator that uses each value's own compareTo; reversed switches to
 * ReverseOrderComparator.
 */
package comparisons

object NaturalOrderComparator : Comparator<Comparable<Any?>> {
    override fun compare(a: Comparable<Any?>, b: Comparable<Any?>): Int = a.compareTo(b)

    override fun reversed(): Comparator<Comparable<Any?>> = ReverseOrderComparator
}
