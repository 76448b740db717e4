package sollerix.lib.appvariant;

/**
 * The adventure tags that belong to one store region.
 */
public class AdventureTagList extends AdventureTags {
}
