<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Modify a course link</title>
</head>
<body>
<h1>Modify a course link</h1>
<p><strong><c:out value="${title}"/></strong>
<c:if test="${not empty selected_section and selected_section != '0'}">(section <c:out value="${selected_section}"/>)</c:if></p>

<form id="courseForm" method="post" action="modifycourse"
      data-resources="${fn:escapeXml(resources)}" data-columns="${fn:escapeXml(columns)}">
  <input type="hidden" name="content_id" value="<c:out value='${content_id}'/>">
  <input type="hidden" name="course_id" value="<c:out value='${course_id}'/>">
  <input type="hidden" name="title" value="<c:out value='${title}'/>">
  <input type="hidden" name="allowed_resource_types" id="allowedTypes" value="<c:out value='${resourceTypes}'/>">
  <input type="hidden" name="selected_columns" id="selectedColumns" value="<c:out value='${columns}'/>">

  <fieldset id="columnsBox" hidden>
    <legend>Gradebook columns (resources of the section)</legend>
    <div id="columnsList"></div>
  </fieldset>

  <fieldset>
    <legend>Resource types that get gradebook columns</legend>
    <label><input type="checkbox" class="rtype" value="V"${empty resourceTypes or fn:contains(resourceTypes, 'V') ? ' checked' : ''}> Videos</label>
    <label><input type="checkbox" class="rtype" value="D"${empty resourceTypes or fn:contains(resourceTypes, 'D') ? ' checked' : ''}> Demos</label>
    <label><input type="checkbox" class="rtype" value="T"${empty resourceTypes or fn:contains(resourceTypes, 'T') ? ' checked' : ''}> Text lessons</label>
    <label><input type="checkbox" class="rtype" value="E"${empty resourceTypes or fn:contains(resourceTypes, 'E') ? ' checked' : ''}> Exams</label>
    <label><input type="checkbox" class="rtype" value="S"${empty resourceTypes or fn:contains(resourceTypes, 'S') ? ' checked' : ''}> Labs</label>
  </fieldset>

  <p><label>Gradebook prefix<br>
    <input type="text" name="prefix" size="30" value="<c:out value='${prefix}'/>"></label></p>

  <p id="formError" style="color:#b00"></p>
  <p><button type="submit">Save changes</button></p>
</form>
<script>
(function () {
  var form = document.getElementById('courseForm');
  var resources = [];
  try { resources = JSON.parse(form.getAttribute('data-resources') || '[]'); } catch (e) { resources = []; }
  if (!(resources instanceof Array)) { resources = []; }
  var chosen = (form.getAttribute('data-columns') || '').split(',');
  var all = chosen.length === 1 && chosen[0] === '';
  var list = document.getElementById('columnsList');
  for (var i = 0; i < resources.length; i++) {
    var label = document.createElement('label');
    var box = document.createElement('input');
    box.type = 'checkbox';
    box.className = 'column';
    box.value = resources[i].guid;
    box.checked = all || chosen.indexOf(String(resources[i].guid)) >= 0;
    label.appendChild(box);
    label.appendChild(document.createTextNode(' ' + resources[i].title + ' (' + resources[i].type + ', ' + resources[i].possPoints + ' points)'));
    list.appendChild(label);
    list.appendChild(document.createElement('br'));
  }
  document.getElementById('columnsBox').hidden = resources.length === 0;

  function joinChecked(selector) {
    var boxes = form.querySelectorAll(selector);
    var values = [];
    for (var j = 0; j < boxes.length; j++) { if (boxes[j].checked) { values.push(boxes[j].value); } }
    return { values: values, all: values.length === boxes.length };
  }
  form.addEventListener('submit', function (event) {
    var error = document.getElementById('formError');
    var types = joinChecked('input.rtype');
    var columns = joinChecked('input.column');
    if (types.values.length === 0) {
      error.textContent = 'Choose at least one resource type.';
      event.preventDefault();
      return;
    }
    if (resources.length > 0 && columns.values.length === 0) {
      error.textContent = 'Choose at least one gradebook column.';
      event.preventDefault();
      return;
    }
    document.getElementById('allowedTypes').value = types.all ? '' : types.values.join(',');
    if (resources.length > 0) {
      document.getElementById('selectedColumns').value = columns.all ? '' : columns.values.join(',');
    }
  });
})();
</script>
</body>
</html>
