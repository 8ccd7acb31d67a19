/*
 * Checks that a for loop over an IndexedCollection goes by index from 0 up to the current size.
 * Because of this, an item appended during the loop is still visited, and an empty collection
 * yields nothing.
 */
package app.iterators

import org.junit.Assert.assertEquals
import org.junit.Test

class IndexedCollectionTest {
  private class Items(val list: MutableList<String>) : IndexedCollection<String> {
    override fun size() = list.size
    override fun get(index: Int) = list[index]
  }

  @Test
  fun forLoopWalksFrontToBackAndSeesItemsAddedMeanwhile() {
    val items = Items(mutableListOf("a", "b"))
    val seen = mutableListOf<String>()
    for (x in items) {
      seen += x
      if (x == "a") items.list += "c"
    }
    assertEquals(listOf("a", "b", "c"), seen)
    for (x in Items(mutableListOf())) seen += x
    assertEquals(3, seen.size)
  }
}
