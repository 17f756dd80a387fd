/*
 * Converts template descriptions between JSON text and TemplateInfo, and builds TemplateInfo from
 * a DbTemplate entity. TemplateInfo keeps options and requirements as raw JSON strings. When
 * reading, Jackson passes their nested JSON trees to the annotated setters, which store the tree's
 * text. When writing, the annotated getters reparse that text so it comes out as nested JSON
 * rather than a quoted string. Each call creates its own ObjectMapper.
 */
package com.bridarix.manager;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.bridarix.management.entity.DbTemplate;

import java.io.IOException;
import java.util.List;

public class JsonUtil {

	private JsonUtil() {
	}

	public static class TemplateInfo {

		private String name;
		private int version;
		private String summary;
		private String options;
		private String requirements;

		public TemplateInfo() {
		}

		public TemplateInfo(String name, int version, String summary, String options, String requirements) {
			this.name = name;
			this.version = version;
			this.summary = summary;
			this.options = options;
			this.requirements = requirements;
		}

		@JsonSetter(value = "options")
		public void setOption(JsonNode node) {
			// Keeps the node's JSON text, so an incoming object {"a":1} is stored as the string
			// {"a":1}.
			this.options = node.toString();
		}

		@JsonSetter(value = "requirements")
		public void setRequirements(JsonNode node) {
			this.requirements = node.toString();
		}

		@JsonGetter(value = "options")
		public JsonNode setOption() throws JsonProcessingException, IOException {
			// Parses the stored text back into a tree so it is written as nested JSON, and fails
			// if the text is not valid JSON.
			return new ObjectMapper().readTree(options);
		}

		@JsonGetter(value = "requirements")
		public JsonNode setRequirements() throws JsonProcessingException, IOException {
			return new ObjectMapper().readTree(requirements);
		}

		public String getName() {
			return name;
		}

		public int getVersion() {
			return version;
		}

		public String getSummary() {
			return summary;
		}

		public String getOptions() {
			return options;
		}

		public String getRequirements() {
			return requirements;
		}

	}

	public static TemplateInfo getTemplateInfo(String templateDescription) throws JsonParseException,
			JsonMappingException, IOException {
		// Relies on the no-argument constructor, with options and requirements arriving through
		// the JsonNode setters.
		return new ObjectMapper().readValue(templateDescription, TemplateInfo.class);

	}

	public static TemplateInfo getTemplateInfo(DbTemplate template) throws IOException {
		// Copies the entity's strings as they are, and they are only parsed when serialized.
		return new JsonUtil.TemplateInfo(template.getName(), template.getVersion(), template.getSummary(),
				template.getOptions(), template.getRequirements());
	}

	public static String toJson(DbTemplate template) throws IOException {
		return toJson(getTemplateInfo(template));
	}

	public static String toJson(final TemplateInfo templateInfo) throws JsonProcessingException {
		// INDENT_OUTPUT produces multi-line, indented text instead of a single line.
		final ObjectWriter writer = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT).writer();
		return writer.writeValueAsString(templateInfo);
	}

	public static String toJson(final List<TemplateInfo> templateInfoList) throws JsonProcessingException {
		final ObjectWriter writer = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT).writer();
		return writer.writeValueAsString(templateInfoList);
	}

}
