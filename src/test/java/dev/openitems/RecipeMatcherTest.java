/*
 * Unit tests for RecipeMatcher.shaped and RecipeMatcher.shapeless, with strings standing for
 * items. In shaped tests a grid cell "-" is empty, shape letters A and B accept "a" and "b", and a
 * space in a shape row is a blank cell.
 */
package dev.openitems;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class RecipeMatcherTest {
    private static final Predicate<String> EMPTY = "-"::equals;
    private static final Map<Character, Predicate<String>> CHOICES = Map.of('A', "a"::equals, 'B', "b"::equals);

    /**
     * Splits the cells on spaces, row by row; four cells make a 2×2 grid and any other count a
     * width of 3. For example, "a a a b" is the 2×2 grid with rows "a a" and "a b".
     */
    private static boolean shaped(String cells, String... shape) {
        List<String> grid = Arrays.asList(cells.split(" "));
        return RecipeMatcher.shaped(grid, grid.size() == 4 ? 2 : 3, shape, CHOICES, EMPTY);
    }

    @Test void shapedMatchesAtAnyOffsetAndMirroredButNothingElse() {
        // The nine cells form the rows "- - -", "- - -" and "a b -", so AB sits in the bottom-left
        // corner.
        assertTrue(shaped("- - - - - - a b -", "AB"), "bottom left");
        assertTrue(shaped("- - - - b a - - -", "AB"), "mirrored");
        assertTrue(shaped("a b - a - - - - -", "AB", "A "));
        // The mirrored shape is "BA" over " A", which matches b a on the top row with a under the
        // right-hand cell.
        assertTrue(shaped("- b a - - a - - -", "AB", "A "), "mirrored keeps rows");
        assertFalse(shaped("b - - a - - - - -", "AB", "A "), "upside down");
        assertFalse(shaped("a b - - - - - - a", "AB"), "an extra item outside the shape");
        assertFalse(shaped("a b - a b - - - -", "AB", "A "), "the shape's blank cell filled");
        assertFalse(shaped("a - - - - - - - -", "AB"), "a cell of the shape left empty");
        assertFalse(shaped("a a a b", "A", "A", "A"), "taller than the 2x2 grid");
    }

    /**
     * Each item must be matched to its own choice; equal counts are needed, and no choice can be
     * used twice.
     */
    @Test void shapelessNeedsOneDistinctChoicePerItem() {
        Predicate<String> aOrB = s -> s.equals("a") || s.equals("b");
        Predicate<String> a = "a"::equals;
        // The first item fits both choices; only giving it the wider one leaves a choice for the second.
        assertTrue(RecipeMatcher.shapeless(List.of("a", "b"), List.of(a, aOrB)));
        assertTrue(RecipeMatcher.shapeless(List.of("b", "a"), List.of(aOrB, a)));
        // Neither b fits the a-only choice, so one item is left with no choice.
        assertFalse(RecipeMatcher.shapeless(List.of("b", "b"), List.of(a, aOrB)));
        assertFalse(RecipeMatcher.shapeless(List.of("a"), List.of(a, a)), "one item short");
        assertFalse(RecipeMatcher.shapeless(List.of("a", "a", "a"), List.of(a, aOrB)), "one item over");
    }
}
