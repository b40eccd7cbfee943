/*
 * Callbacks InputFlow fires as its current step starts, is accepted, skipped or rejected.
 */
package cn.meltavo.vpass.input;

public interface StepListener {
	void onStepStarted(InputStep inputStep);

	Object onStepAccepted(InputStep inputStep);

	void onStepSkipped(InputStep inputStep);

	void onStepRejected(InputStep inputStep);
}
