// Stand-in for the Mono for Android runtime's Runtime: records each type registered with it
// (managed type name -> Java class); the native methods are not bound, as there is no managed side.
package mono.android;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Runtime {
	public static final Map<String, Class<?>> REGISTERED = new ConcurrentHashMap<String, Class<?>>();

	public static void register(String managedType, Class<?> javaType, String methods) {
		// Here the methods argument is ignored. In Mono for Android, register is native and binds
		// those methods to the managed type.
		REGISTERED.put(managedType, javaType);
	}
}
