/*
 * Numeric input step whose accepted range comes from its spec string, defaulting to 0 through 9999
 * with both ends inclusive. setSpec keeps the spec as given for the key and parses a lowercased
 * copy. validate parses the string data as a float and records a message for an empty, unparsable
 * or out-of-range value, so a value of 50 passes with max 50.
 */
package cn.meltavo.vpass.input;

public final class RangeInputStep implements InputStep {

	public float maxValue;
	public float minValue;
	
	public String type;
	
	private String spec = "input";
	
	private String error = null;
	
	public RangeInputStep(){
		minValue = 0;
		maxValue = 9999;
	}
	
	@Override
	public final String getKey() {
		return spec;
	}
	
	public final void setSpec(String spec){
		this.spec = spec;
		spec = spec.toLowerCase().trim();
		
		// The opening bracket must not be the first character. For input(number|min:1|max:50),
		// param is (number|min:1|max:50, which gives type number, min 1 and max 50. Without number
		// or money inside, type stays null and the bounds are left unchanged. A bound that is not
		// a number makes Float.parseFloat throw out of this method.
		int startPos = spec.indexOf("(");
		int endPos = spec.indexOf(")");
		if(startPos > 0 && endPos > startPos){
			String param = spec.substring(startPos, endPos);
			if(param.indexOf("number") >= 0){
				type = "number";
				parseBounds(param); 
			}else if(param.indexOf("money") >= 0){
				type = "money";
				parseBounds(param);
			}
		}
	}
	
	private void parseBounds(String param) {
		int pos = param.indexOf("max:");
		if(pos >= 0){
			int endp = param.indexOf("|", pos+4);
			String maxStr = param.substring(pos + 4, endp < 0 ? param.length() : endp);
			this.maxValue = Float.parseFloat(maxStr);
		}else{
			maxValue = 9999;
		}
		
		pos = param.indexOf("min:");
		if(pos >= 0){
			int endp = param.indexOf("|", pos+4);
			String minStr = param.substring(pos + 4, endp < 0 ? param.length() : endp);
			this.minValue = Float.parseFloat(minStr);
		}else{
			minValue = 0;
		}
	}

	@Override
	public final boolean validate(Object data) {
		error = null;
		if(data != null){
			String strvalue = (String) data;
			try{
				float val = Float.parseFloat(strvalue);
				
				if(val < minValue){
					error = String.format("值必须大于%s", String.valueOf(minValue));
				}else if(val > maxValue){
					error = String.format("值必须小于%s", String.valueOf(maxValue));
				}else{
					return true;
				}
			}catch(NumberFormatException e){
				e.printStackTrace();
				error = e.getMessage();
			}
		}else{
			error = "内容不能为空！";
		}
		return false;
	}

	@Override
	public final String getError() {
		return error;
	}

}
