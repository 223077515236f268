/*
 * Singleton comparator that swaps the arguments to compareTo; reversing it returns
 * NaturalOrderComparator.
 */
package comparisons

object ReverseOrderComparator : Comparator<Comparable<Any?>> {
    override fun compare(a: Comparable<Any?>, b: Comparable<Any?>): Int = b.compareTo(a)

    override fun reversed(): Comparator<Comparable<Any?>> = NaturalOrderComparator
}
