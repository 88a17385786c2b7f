/*
 * Carries a service answer. success is a primitive boolean, false until set, while message, name
 * and email are strings left null until set; each is stored and returned unchanged.
 */
package com.maven.mavenflip.model.neoflip;

/** The answer of the CPF sign-in and of a plan purchase. */
public class ServiceResult {
    private boolean success;
    private String message;
    private String name;
    private String email;

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
}
