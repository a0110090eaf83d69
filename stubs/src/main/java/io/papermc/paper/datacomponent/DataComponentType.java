// Stand-in for the Paper API: a kind of item data component.
package io.papermc.paper.datacomponent;

public interface DataComponentType {
    interface Valued<T> extends DataComponentType {
    }
}
