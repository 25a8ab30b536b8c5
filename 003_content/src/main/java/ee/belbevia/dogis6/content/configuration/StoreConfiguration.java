/*
 * Sets up filesystem-backed content stores, logs the store root at startup, and registers a
 * converter that turns a StoredContent into the path string used to locate it.
 */
package ee.belbevia.dogis6.content.configuration;

import ee.belbevia.dogis6.content.model.StoredContent;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.content.fs.config.EnableFilesystemStores;
import org.springframework.content.fs.config.FilesystemStoreConfigurer;
import org.springframework.content.fs.io.FileSystemResourceLoader;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.converter.Converter;

@Configuration
@EnableFilesystemStores
public class StoreConfiguration {

    private Logger logger = LoggerFactory.getLogger(StoreConfiguration.class);

    /**
     * Spring injects the loader; its root resource path is only logged here.
     */
    public StoreConfiguration(FileSystemResourceLoader fileSystemResourceLoader) {
        logger.info("Store path: {}", fileSystemResourceLoader.getRootResource().getPath());
    }

    @Bean
    public FilesystemStoreConfigurer configurer() {
        return registry -> registry.addConverter(converter());
    }

    protected Converter<StoredContent, String> converter() {
        return new Converter<>() {
            @Override
            public String convert(StoredContent source) {
                // A blank path (null, empty or whitespace) puts the name one level above the store
                // root, so name "a.json" gives "/../a.json"; otherwise path "layers" with that
                // name gives "/layers/a.json".
                return StringUtils.isBlank(source.getPath()) ?
                        "/../" + source.getName() :
                        String.format("/%s/%s", source.getPath(), source.getName());
            }
        };
    }

}
