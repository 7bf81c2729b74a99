// Stand-in for Restlet's org.restlet.data.ClientInfo: the client's accepted languages.
package org.restlet.data;

import java.util.ArrayList;
import java.util.List;

public class ClientInfo {
	private List<Preference<Language>> acceptedLanguages = new ArrayList<Preference<Language>>();

	public List<Preference<Language>> getAcceptedLanguages() {
		return acceptedLanguages;
	}

	public void setAcceptedLanguages(List<Preference<Language>> acceptedLanguages) {
		this.acceptedLanguages = acceptedLanguages;
	}
}
