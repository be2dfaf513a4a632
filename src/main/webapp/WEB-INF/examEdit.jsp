<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Modify a custom exam link</title>
</head>
<body>
<h1>Modify a custom exam link</h1>
<form method="post" action="modifyexam">
  <input type="hidden" name="content_id" value="<c:out value='${contentId}'/>">
  <input type="hidden" name="course_id" value="<c:out value='${courseId}'/>">
  <p><label>Gradebook prefix<br>
    <input type="text" name="prefix" size="30" value="<c:out value='${gradebookPrefix}'/>"></label></p>
  <p><label><input type="checkbox" name="transferScoresCheck" value="on"${transferScores == 'checked' ? ' checked' : ''}> Transfer scores to the gradebook</label></p>
  <p><label>Points possible<br>
    <input type="number" name="possPoints" min="0" step="any" required value="<c:out value='${possPoints}'/>"></label></p>
  <p><button type="submit">Save changes</button></p>
</form>
</body>
</html>
