package cn.meltavo.vpass.vo;

import java.io.Serializable;

/** A card layout: its regions, keyed by templateId (the server's t_sku). */
public final class Template implements Serializable {
	private static final long serialVersionUID = 1L;

	public String templateId;
	/** The prefix of the status overlay drawables (t_skin_id). */
	public String templateName;
	public String templateUrl;
	/**
	 * Serialized with the template, so Region must stay Serializable.
	 */
	public Region[] regions;
}
