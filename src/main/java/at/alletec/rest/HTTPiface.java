package at.alletec.rest;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The plain HTTP interface of a domain (path /http/...), implemented by a class of the domain.
 */
public interface HTTPiface {

	public void doGET(String method, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;

	public void doPOST(String method, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;

	public void doPUT(String method, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;
}
