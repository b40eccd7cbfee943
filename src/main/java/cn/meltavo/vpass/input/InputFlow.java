/*
 * Runs one shared, lazily created sequence of input steps. Steps are built and registered by key
 * with createStep, then queued by key with addSteps; nothing starts until advance moves the index
 * from -1 to the first step. submitValue and skipCurrent act on the current step, notify the
 * listener and move on. reset empties the queue but keeps the registered steps and the listener.
 */
package cn.meltavo.vpass.input;

import java.util.HashMap;
import java.util.Vector;

public final class InputFlow {
	private static InputFlow instance;
	
	private Vector steps = null;
	private HashMap stepsByKey = null;
	private StepListener listener;
	
	private int currentIndex = -1;
	
	public final static InputFlow getInstance(){
		if(instance == null){
			instance = new InputFlow();
		}
		return instance;
	}
	
	private InputFlow(){
		steps = new Vector();
		stepsByKey = new HashMap();
	}
	
	/**
	 * create a single step 
	 */
	public final String createStep(String stepStr){
		InputStep newStep = null;
		// Prefixes are matched case-sensitively in this order; any other prefix registers nothing
		// and returns null. The pin, online and offline keys are fixed, so creating one again
		// replaces the earlier step. An input step is keyed by its whole spec string.
		if(stepStr.startsWith("input")){
			newStep = new RangeInputStep();
			((RangeInputStep)newStep).setSpec(stepStr);
		}else if(stepStr.startsWith("pin")){
			newStep = new PinStep();
		}else if(stepStr.startsWith("online")){
			newStep = new OnlineStep();
		}else if(stepStr.startsWith("offline")){
			newStep = new OfflineStep();
		}
		
		String retKey = null;
		if(newStep != null){
			stepsByKey.put(newStep.getKey(), newStep);
			retKey = newStep.getKey();
		}
		
		return retKey;
	}
	
	public final void setListener(StepListener listener){
		this.listener = listener;
	}
	
	public final void submitValue(Object val){
		if(currentIndex >= 0){
			InputStep eachStep = (InputStep)steps.get(currentIndex);
			if(eachStep.validate(val)){
				if(listener != null){
					listener.onStepAccepted(eachStep);
				}
				advance();
			}else{
				if(listener != null){
					listener.onStepRejected(eachStep);
				}
			}
		}
	}
	
	
	
	/**
	 *  add steps by key, in the given order
	 */
	public final void addSteps(String[] keys){
		for(String eachKey : keys){
			InputStep eachStep = (InputStep)stepsByKey.get(eachKey);
			steps.add(eachStep);
		}
	}
	
	/**
	 * move on to the next step 
	 */
	public final void advance(){
		// At the last step this does nothing and sends no notification, so the index stays on the
		// last step after it is accepted or skipped.
		if(!steps.isEmpty()){
			if(currentIndex < steps.size() -1){
				currentIndex = currentIndex +1;
				
				if(listener != null)
					listener.onStepStarted((InputStep)steps.get(currentIndex));
			}
		}
	}
	
	public final void skipCurrent(){
		if(currentIndex >= 0){
			if(listener != null)
				listener.onStepSkipped((InputStep)steps.get(currentIndex));
			
			advance();
		}
	}
	
	public final void reset(){
		currentIndex = -1;
		steps.clear();
	}
	
	public final InputStep getCurrentStep(){
		if(steps.size() > 0){
			if(currentIndex >=0)
				return (InputStep)steps.get(currentIndex);
			else
				return null;
		}else{
			return null;
		}
	}
	
}
