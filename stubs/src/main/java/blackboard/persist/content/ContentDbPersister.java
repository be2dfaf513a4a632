// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package blackboard.persist.content;

import blackboard.data.content.Content;
import blackboard.persist.PersistenceException;
import stubs.HostStore;

public class ContentDbPersister {
	/** Adds new content (giving it an id) or replaces the stored content with the same id. */
	public void persist(Content content) throws PersistenceException {
		HostStore.get().persistContent(content);
	}
}
