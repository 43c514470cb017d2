package fr.veltenia.communication.server;

public interface ICommunicationSecurityValidator {
  /**
   * Retourne Utilisateur si couple de login/MDP correspond , 
   * Null sinon
   * @param login
   * @param passwordInSha1
   */
	UserSession getUserIfLoginOk(String login, String passwordInSha1);
	
	public interface UserSession {
	  Long getCabinetId();  
	  Long getId();
	}
}
