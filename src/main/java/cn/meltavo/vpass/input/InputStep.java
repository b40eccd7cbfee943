/*
 * Contract for input steps: registry key, validation and last rejection message.
 */
package cn.meltavo.vpass.input;

public interface InputStep {
	
	 String getKey();
	
	boolean validate(Object data);
	 
	 String getError();
}
