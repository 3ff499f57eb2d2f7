/*
 * Reads the session settings from a sessionInit result: the dispatcher phone and the map tile
 * source.
 */
package com.braladex.taxiclient.network;

import com.braladex.xml.XmlReader;

import org.w3c.dom.Element;

/*
Результат выполнения команды sessionInit
 */
public class SessionInitResponse extends CommandResponse {
    public String dispatcherPhone; // телефон диспетчера
    public String mapTileSource;   // источник тайлов для карты
    

    @Override
    void parseBody(Element resp) throws Exception {
        Element settings = XmlReader.requiredElement(resp, "settings");
        // A missing attribute falls back to an empty phone or to "OSM" as the tile source.
        this.dispatcherPhone = XmlReader.getStringAttributeOrDefault(settings, "dispPhone", "");
        this.mapTileSource = XmlReader.getStringAttributeOrDefault(settings, "mapTileSrc", "OSM");
    }
}
