/*
 * Stand-in for the LMS host: sets the request attribute bbContext to a Context for the signed-in
 * user, as the host does. Sign-in itself is not rebuilt: the user is the one named by a bb_user
 * request parameter, kept in the session, else the first user of the data file.
 */
package stubs;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import blackboard.data.user.User;
import blackboard.platform.context.Context;

public class ContextFilter implements Filter {
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpSession session = ((HttpServletRequest) request).getSession();
		String userName = request.getParameter("bb_user");
		if (userName != null) {
			session.setAttribute("bb_user", userName);
		} else {
			userName = (String) session.getAttribute("bb_user");
		}
		User user = (userName == null) ? null : HostStore.get().findUserByName(userName);
		if (user == null) {
			user = HostStore.get().getUsers().get(0);
		}
		request.setAttribute("bbContext", new Context(user));
		chain.doFilter(request, response);
	}
}
