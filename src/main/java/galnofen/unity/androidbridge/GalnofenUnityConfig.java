/*
 * Supplies fixed configuration values: the API key, an empty JSON bundle configuration and extra
 * API parameters.
 */
package galnofen.unity.androidbridge;

import galnofen.android.core.configuration.Configuration;

public class GalnofenUnityConfig implements Configuration {


	//put APIKEY here
	@Override
    public String getApiKey(){
    	return "YOUR_API_KEY";
    }
    
    //put Bundle Configuration here
    @Override
    public String getBundleConfiguration(){
    	// An empty JSON object, meaning no bundle entries are configured.
    	return "{}";
    }
    
	@Override
	public String getExtraApiParams() {
		// Builds a JSON object whose "via" entry identifies the caller by name and platform as
		// unity, along with a version string.
		return "{\n"
	         + "  \"via\": {\n"
	         + "    \"name\": \"unity\",\n"
	         + "    \"ver\": \"4.4.2\",\n"
	         + "    \"platform\": \"unity\"\n"
	         + "  }\n"
			 + "}";
	}

}
