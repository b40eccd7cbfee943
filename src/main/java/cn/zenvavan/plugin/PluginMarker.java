/*
 * Empty marker interface: it declares no methods, so implementing it adds no behavior.
 */
package cn.zenvavan.plugin;

public interface PluginMarker {

}
