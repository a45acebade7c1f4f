/*
 * Holds a template folder's id and name, parsed from a JSON string through fromJson and the
 * private constructor. Unlike Template it carries no ORMLite annotations, so it is not stored as a
 * table.
 */
package com.garnelin.cirrusinsight.crm.database;

import org.json.JSONException;

public class TemplateFolder extends CrmObject {
	public final static String ID_RECENT = "idRecent";

	private static final String ID = "id";
	private static final String NAME = "name";

	private String id;
	private String name;
	
	/**
	 * When the JSON cannot be parsed, it returns an empty folder with a null id and name instead
	 * of throwing.
	 */
	public static TemplateFolder fromJson(String jsonTemplateFolder) {
		try {
			return new TemplateFolder(jsonTemplateFolder);
		} catch (JSONException e) {
			e.printStackTrace();
			return new TemplateFolder();
		}
		
	}
	
	public TemplateFolder() {
		super();
	}
	
	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	private TemplateFolder(String jsonTemplateFolder) throws JSONException {
		super(jsonTemplateFolder);
		this.id = getString(ID);
		this.name = getString(NAME);
	}
}
