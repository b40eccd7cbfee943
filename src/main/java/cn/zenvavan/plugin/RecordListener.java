/*
 * Interface with no methods; AudioRecorder declares a field of this type.
 */
package cn.zenvavan.plugin;

public interface RecordListener {
}
