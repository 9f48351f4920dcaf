package com.oblavel.codebeamer.controller.rest.v2.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonFormat.Shape;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.UserReferenceModel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

/**
 * Basic properties of a user.
 */
@Schema(name = "User")
public class UserModel extends UserReferenceModel {

	@Schema(description = "First name of a user")
	private String firstName;

	@Schema(description = "Last name of a user")
	private String lastName;

	/**
	 * Stored as given: nothing here checks the format of email, phone or zip.
	 */
	@Schema(description = "Email address of a user")
	private String email;

	@Schema(description = "Title of a user")
	private String title;

	@Schema(description = "Company of a user")
	private String company;

	@Schema(description = "Address of a user")
	private String address;

	@Schema(description = "Zip code of a user")
	private String zip;

	@Schema(description = "City of a user")
	private String city;

	@Schema(description = "State of a user")
	private String state;

	@Schema(description = "Country of a user")
	private String country;

	/**
	 * dateFormat, timeZone and language are plain strings. They are not parsed or checked here, so
	 * this class accepts any value.
	 */
	@Schema(description = "Date format of a user")
	private String dateFormat;

	@Schema(description = "Time zone of a user")
	private String timeZone;

	@Schema(description = "Language of a user")
	private String language;

	@Schema(description = "Phone number of a user")
	private String phone;

	@Schema(description = "Skills of a user")
	private String skills;

	/**
	 * Written as a string with no zone and no milliseconds, in Jackson's default time zone (UTC)
	 * unless the mapper sets another. This matches the date fields of TrackerModel, and the
	 * milliseconds are lost on a round trip.
	 */
	@Schema(description = "Registration date of a user")
	@JsonFormat(shape = Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
	private Date registryDate;

	@Schema(description = "Status of a user")
	private UserStatus status;

	/**
	 * Only id and name go through the creator. Every other property is set by its setter after
	 * construction and stays null when the JSON omits it.
	 */
	@JsonCreator
	public UserModel(@JsonProperty("id") Integer id, @JsonProperty("name") String name) {
		super(id, name);
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getSkills() {
		return skills;
	}

	public void setSkills(String skills) {
		this.skills = skills;
	}

	public Date getRegistryDate() {
		return registryDate;
	}

	public void setRegistryDate(Date registryDate) {
		this.registryDate = registryDate;
	}

	public UserStatus getStatus() {
		return status;
	}

	public void setStatus(UserStatus status) {
		this.status = status;
	}
}
