<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Certification link saved</title>
</head>
<body>
<h1>Certification link saved</h1>
<p>The certification link was saved. Its gradebook column is created or updated at the next grade synchronisation.</p>
</body>
</html>
