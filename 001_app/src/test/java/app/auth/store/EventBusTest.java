/*
 * Exercises EventBus registration and proxy dispatch. Registering a listener indexes it under its
 * listener interfaces. A proxy made for an interface forwards each call to the listeners
 * registered under the interface that declares the called method. The test expects interfaces with
 * non-void methods to be left out of the index, and a proxy request for a class to be refused.
 */
package app.auth.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Registration by listener interface and fan-out through the proxies. */
public class EventBusTest {

    interface Steps {
        void step(String name);
    }

    interface CountedSteps extends Steps {
        void count(int n);
    }

    interface Asks {
        String ask();
    }

    /**
     * Static and shared by every Listener, so it collects the calls of both listeners in one list.
     */
    static final List<String> calls = new ArrayList<>();

    static class Listener implements CountedSteps, Asks {
        final String id;

        Listener(String id) {
            this.id = id;
        }

        public void step(String name) { calls.add(id + " step " + name); }

        public void count(int n) { calls.add(id + " count " + n); }

        public String ask() {
            calls.add(id + " ask");
            return "answer";
        }
    }

    @Test
    public void voidInterfacesAndTheirParentsFanOutOncePerListener() {
        Listener a = new Listener("a");
        EventBus.register(a);
        // A second registration of the same object must not add it twice: the expected list holds
        // "a count 2" once.
        EventBus.register(a);
        EventBus.register(new Listener("b"));
        assertTrue(EventBus.registry.listenersByType.containsKey(Steps.class));
        assertNull(EventBus.registry.listenersByType.get(Asks.class));

        CountedSteps proxy = EventBus.createProxy(CountedSteps.class);
        proxy.count(2);
        proxy.step("x"); // declared on Steps: reaches the listeners registered under Steps
        // Asks declares a non-void method, so no listener is under it: the proxy returns null and
        // "a ask" never reaches calls.
        assertNull(EventBus.createProxy(Asks.class).ask());
        // The test does not fix the listener order of the fan-out, so the list is sorted before
        // comparing.
        calls.sort(null);
        assertEquals(Arrays.asList("a count 2", "a step x", "b count 2", "b step x"), calls);
        assertThrows(IllegalArgumentException.class, () -> EventBus.createProxy(Listener.class));
    }
}
