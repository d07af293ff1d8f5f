/*
 * Lists three map entity kinds; no values or behaviour are attached.
 */
package lt.dalrazo.loto.app.fragments.maps;

public enum MapEntities {
    ALL,
    TERMINALS,
    OFFICES
}
