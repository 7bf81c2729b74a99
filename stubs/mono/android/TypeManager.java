// Stand-in for the Mono for Android runtime's TypeManager: records each Java peer activated for a managed type.
package mono.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TypeManager {
	public static final List<Object> ACTIVATED = Collections.synchronizedList(new ArrayList<Object>());

	public static void Activate(String managedType, String signature, Object instance, Object[] parameters) {
		// This only records the instance. The real Activate goes native and creates the managed
		// peer.
		ACTIVATED.add(instance);
	}
}
