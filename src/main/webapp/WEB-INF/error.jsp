<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Error</title>
</head>
<body>
<h1>Something went wrong</h1>
<p>The request could not be completed.
<c:if test="${not empty errorCode}">Error code: <strong><c:out value="${errorCode}"/></strong>.</c:if></p>
<p>Try again later; if the problem goes on, give the error code to your administrator.</p>
</body>
</html>
