// Stand-in for the Baidu speech SDK (not served by any registry): the type of its event managers.
// Nothing here calls a member of it; EventManagerFactory only hands one out.
package com.baidu.speech;

/**
 * Empty here; the SDK's interface declares send, registerListener and unregisterListener.
 */
public interface EventManager {
}
