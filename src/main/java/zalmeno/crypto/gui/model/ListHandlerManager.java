/*
 * Keeps a process-wide registry of list handlers keyed by id.
 */
package zalmeno.crypto.gui.model;

import zalmeno.crypto.gui.model.handlers.ListHandler;

import java.util.HashMap;
import java.util.Map;

public class ListHandlerManager {

    private static Map<String, ListHandler> listHandlers = new HashMap<>();


    public static ListHandler getListHandler(String id){
        return listHandlers.get(id);
    }

    public static void addListHandler(String id, ListHandler listHandler){
        // The first handler registered under an id stays; later calls with the same id are ignored
        // rather than replacing it.
        listHandlers.putIfAbsent(id, listHandler);
    }

}
