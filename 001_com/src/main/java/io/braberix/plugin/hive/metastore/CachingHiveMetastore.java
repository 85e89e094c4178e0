package io.braberix.plugin.hive.metastore;

import io.braberix.plugin.hive.authentication.HiveIdentity;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * A metastore layer that keeps what is read, by operation and arguments (schema, table, ...),
 * until a refresh of its catalog, schema or table drops it; every other call passes through and,
 * as it may change the metastore, drops all. A change made outside the connector shows after a
 * refresh.
 */
public final class CachingHiveMetastore
        implements InvocationHandler
{
    private static final Set<String> READS = Set.of("getAllDatabases", "getDatabase", "getTable", "getPartition", "getPartitionNames", "getPartitionsByNames",
            "getTableStatistics", "getPartitionStatistics");
    private static final Set<String> REFRESHES = Set.of("refreshCatalog", "refreshSchema", "refreshTable");

    private final HiveMetastore delegate;
    private final Map<Key, Object> cache = new ConcurrentHashMap<>();

    private CachingHiveMetastore(HiveMetastore delegate)
    {
        this.delegate = delegate;
    }

    public static HiveMetastore create(HiveMetastore delegate)
    {
        return (HiveMetastore) Proxy.newProxyInstance(HiveMetastore.class.getClassLoader(), new Class<?>[] {HiveMetastore.class}, new CachingHiveMetastore(delegate));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable
    {
        // The identity of the caller does not change what the metastore holds.
        List<Object> arguments = args == null ? List.of() : Arrays.stream(args).filter(arg -> !(arg instanceof HiveIdentity)).collect(Collectors.toList());
        if (REFRESHES.contains(method.getName())) {
            // refreshSchema(schema) and refreshTable(schema, table) drop what was read with
            // arguments that start with theirs; refreshCatalog drops all.
            cache.keySet().removeIf(key -> key.arguments().size() >= arguments.size() && key.arguments().subList(0, arguments.size()).equals(arguments));
            return null;
        }
        if (!READS.contains(method.getName())) {
            Object result = call(method, args);
            cache.clear();
            return result;
        }
        Key key = new Key(method.getName(), arguments);
        Object value = cache.get(key);
        if (value == null) {
            value = call(method, args);
            cache.put(key, value);
        }
        return value;
    }

    private Object call(Method method, Object[] args)
            throws Throwable
    {
        try {
            return method.invoke(delegate, args);
        }
        catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private record Key(String operation, List<Object> arguments)
    {
    }
}
