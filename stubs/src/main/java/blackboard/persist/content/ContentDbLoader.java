// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package blackboard.persist.content;

import java.util.List;

import blackboard.data.content.Content;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import stubs.HostStore;

public class ContentDbLoader {
	public Content loadById(Id id) throws KeyNotFoundException, PersistenceException {
		return HostStore.get().findContent(id);
	}

	/** The folder a course menu entry points at. */
	public Content loadByTocId(Id tocId) throws KeyNotFoundException, PersistenceException {
		return HostStore.get().findContentByToc(tocId);
	}

	/** The direct children of a folder, in the order they were created. */
	public List<Content> loadChildren(Id parentId) throws PersistenceException {
		return HostStore.get().childrenOf(parentId);
	}
}
