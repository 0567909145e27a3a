/* Stand-in for the updater's ordered properties: java.util.Properties that keeps, and stores in, insertion order. */
package it.arubapec.ca.update;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class LinkedProperties extends Properties {

    private static final long serialVersionUID = 1L;

    private final Map<Object, Object> order = new LinkedHashMap<>();

    @Override
    public synchronized Object put(Object key, Object value) {
        order.put(key, value);
        return super.put(key, value);
    }

    @Override
    public synchronized Object remove(Object key) {
        order.remove(key);
        return super.remove(key);
    }

    @Override
    public synchronized void clear() {
        order.clear();
        super.clear();
    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        return Collections.unmodifiableMap(order).entrySet();
    }

    @Override
    public Set<Object> keySet() {
        return Collections.unmodifiableSet(order.keySet());
    }

    @Override
    public synchronized Enumeration<Object> keys() {
        return Collections.enumeration(order.keySet());
    }
}
