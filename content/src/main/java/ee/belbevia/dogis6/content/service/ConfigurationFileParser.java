/*
 * Turns a UTF-8 input stream into JSON data: the stream is read line by line into text, then a
 * Jackson mapper that accepts comments parses that text into either a map or a list. The mapper
 * and its two target types are built once per service instance and reused for every call.
 */
package ee.belbevia.dogis6.content.service;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.json.JsonParser;
import org.springframework.stereotype.Service;

@Service
public class ConfigurationFileParser {

  private final JacksonJsonParser parser = new JacksonJsonParser();

  public List<Object> parseJsonList(final InputStream in) {
    return parser.parseList(readInputStream(in).toString());
  }

  public Map<String, Object> parseJson(final InputStream in) {
    return parser.parseMap(readInputStream(in).toString());
  }

  /**
   * Each line is appended with '\n', so CRLF endings become LF and the text always ends with a
   * newline; closing the reader also closes the given stream.
   */
  protected StringBuilder readInputStream(final InputStream in) {
    StringBuilder sb = new StringBuilder(1024);
    try (BufferedReader rd = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))){
      rd.lines().forEach((line) -> {sb.append(line).append('\n');});
    } catch (final IOException e) {
      // return what was read so far
    }
    return sb;
  }

  private static class JacksonJsonParser implements JsonParser {

    private MapType maps;
    private CollectionType lists;
    private ObjectMapper objectMapper;

    private JacksonJsonParser() {
      JsonFactory factory = new JsonFactory();
      // Lets configuration files carry Java/C-style comments, which strict JSON would reject.
      factory.enable(com.fasterxml.jackson.core.JsonParser.Feature.ALLOW_COMMENTS);
      objectMapper = new ObjectMapper(factory);
      TypeFactory typeFactory = objectMapper.getTypeFactory();
      lists = typeFactory.constructCollectionType(ArrayList.class, Object.class);
      maps = typeFactory.constructMapType(HashMap.class, String.class, Object.class);
    }
   
    @Override
    public Map<String, Object> parseMap(String json) {
      try {
        return objectMapper.readValue(json, maps);
      } catch (Exception ex) {
        // Any parse or type failure, such as a top-level array passed to parseMap, surfaces as
        // IllegalArgumentException.
        throw new IllegalArgumentException("Cannot parse JSON", ex);
      }
    }
    @Override
    public List<Object> parseList(String json) {
      try {
        return objectMapper.readValue(json, lists);
      } catch (Exception ex) {
        throw new IllegalArgumentException("Cannot parse JSON", ex);
      }
    }
  }
}
