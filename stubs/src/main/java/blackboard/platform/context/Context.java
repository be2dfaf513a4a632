// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package blackboard.platform.context;

import blackboard.data.user.User;

/** What the host knows about the current request; here only the signed-in user. */
public class Context {
	private final User user;

	public Context(User user) {
		this.user = user;
	}

	public User getUser() {
		return user;
	}
}
