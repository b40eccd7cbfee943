/*
 * Interface with no methods; AudioPlayer declares a field of this type.
 */
package cn.zenvavan.plugin;

public interface AudioSink {
}
