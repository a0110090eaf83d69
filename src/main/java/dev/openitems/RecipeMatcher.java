/*
 * Matching helpers for custom crafting recipes, generic over the item type, so emptiness and each
 * ingredient are tested through predicates. shaped tries every position of a shape inside a square
 * grid, both as written and mirrored, and requires every cell outside the shape to be empty.
 * shapeless looks for a one-to-one pairing of items with ingredient predicates by backtracking.
 */
package dev.openitems;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class RecipeMatcher {
    static <T> boolean shaped(
        List<T> grid,
        int width,
        String[] shape,
        Map<Character, Predicate<T>> choices,
        Predicate<T> empty
    ) {
        // Offsets run only as far as the shape still fits: a shape 2 wide and 1 tall in a 3x3 grid
        // tries x 0..1 and y 0..2, which is six placements. A shape larger than the grid gets no
        // placements and so never matches.
        for (int y = 0; y <= width - shape.length; y++) {
            for (int x = 0; x <= width - shape[0].length(); x++) {
                if (matchesAt(grid, width, shape, choices, empty, x, y, false)
                    || matchesAt(grid, width, shape, choices, empty, x, y, true)) return true;
            }
        }
        return false;
    }

    // Checks the whole grid with the shape placed at (ox, oy), optionally mirrored horizontally
    private static <T> boolean matchesAt(
        List<T> grid,
        int width,
        String[] shape,
        Map<Character, Predicate<T>> choices,
        Predicate<T> empty,
        int ox,
        int oy,
        boolean mirror
    ) {
        for (int y = 0; y < width; y++) {
            for (int x = 0; x < width; x++) {
                int sx = x - ox;
                int sy = y - oy;
                char c = ' ';
                if (sy >= 0 && sy < shape.length && sx >= 0 && sx < shape[0].length()) {
                    // Mirroring reads each row from the right; with a shape 3 wide, sx 0 reads
                    // column 2.
                    c = shape[sy].charAt(mirror ? shape[0].length() - 1 - sx : sx);
                }
                T item = grid.get(y * width + x);
                if (c == ' ') {
                    if (!empty.test(item)) return false;
                } else if (empty.test(item) || !choices.get(c).test(item)) {
                    return false;
                }
            }
        }
        return true;
    }

    static <T> boolean shapeless(List<T> items, List<Predicate<T>> choices) {
        // The counts must agree first, so an extra or a missing item fails before any search.
        return items.size() == choices.size()
            && assign(items, choices, new boolean[choices.size()], 0);
    }

    // Backtracking search for a one-to-one assignment of items to choices
    private static <T> boolean assign(
        List<T> items,
        List<Predicate<T>> choices,
        boolean[] used,
        int i
    ) {
        if (i == items.size()) return true;
        for (int j = 0; j < choices.size(); j++) {
            // Each item tries every unused choice in turn; on a dead end the choice is freed and
            // the next one tried. Example: log and plank with choices [log or plank, log only]
            // first pairs log with choice 0, the plank fails choice 1, so the search backtracks to
            // log with choice 1 and plank with choice 0.
            if (used[j] || !choices.get(j).test(items.get(i))) continue;
            used[j] = true;
            if (assign(items, choices, used, i + 1)) return true;
            used[j] = false;
        }
        return false;
    }

    private RecipeMatcher() {}
}
