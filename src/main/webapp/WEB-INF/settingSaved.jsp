<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Settings saved</title>
</head>
<body>
<h1>Settings saved</h1>
<p>The settings were saved and the vendor accepted the consumer key and secret.</p>
<p><a href="settings">Back to the settings</a></p>
</body>
</html>
