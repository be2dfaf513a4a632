/*
 * Holds a product's ISBN and title; the constructor starts both as empty strings, not null.
 */
package com.lormelia;

public class Course {
	private String isbn;
	private String title;
	
	public Course()
	{
		isbn = "";
		title = "";
	}
	
	public String getIsbn() {
		return isbn;
	}
	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
}
