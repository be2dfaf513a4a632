<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Course link saved</title>
</head>
<body>
<h1>Course link saved</h1>
<p>The course link <strong><c:out value="${selectedTitle}"/></strong> was <c:out value="${op}"/>.</p>
<p>Its gradebook columns are created or updated at the next grade synchronisation.</p>
</body>
</html>
