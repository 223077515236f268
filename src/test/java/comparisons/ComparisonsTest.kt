/*
 * Checks Kotlin's standard comparison helpers. compareValues puts null before any value.
 * naturalOrder sorts ascending, its reverse sorts descending, and reversing it twice gives back
 * the same instance.
 */
package comparisons

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ComparisonsTest {

    @Test
    fun compareValuesPutsNullsFirst() {
        // The type argument is needed because two nulls give the compiler nothing to infer a type
        // from.
        assertEquals(0, compareValues<Int>(null, null))
        assertTrue(compareValues(null, 1) < 0)
        assertTrue(compareValues(1, null) > 0)
        assertTrue(compareValues(1, 2) < 0)
    }

    @Test
    fun naturalOrderAndItsReverse() {
        val natural = naturalOrder<String>()
        assertEquals(listOf("a", "b", "c"), listOf("c", "a", "b").sortedWith(natural))
        assertEquals(listOf("c", "b", "a"), listOf("c", "a", "b").sortedWith(natural.reversed()))
        assertSame(natural, natural.reversed().reversed())
    }
}
