/*
 * Adds the properties of database-<type>.yml to the Spring environment before the context is
 * built, with the type taken from database.type. postProcessEnvironment chooses a resource loader
 * and passes it to loadDatasourceProperties, which resolves, parses and appends the YAML sources.
 * Logging is not usable at that stage, so messages go to a DeferredLog and are written out when
 * onApplicationEvent replays them. The sources are added last, so a key already set elsewhere in
 * the environment keeps its value over the one in the file.
 */
package com.mellanix.baize.application;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.boot.env.YamlPropertySourceLoader;
import org.springframework.boot.logging.DeferredLog;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
  * datasource environment
  * <p>
  * 根据配置文件: database.type 加载 database-${database.type}.yml配置文件
  * <p>
  *
  */
public class DataSourceEnvironmentPostProcessor implements EnvironmentPostProcessor, ApplicationListener<ApplicationEvent> {

    /**
     * Key whose value picks the file, so database.type=mysql loads database-mysql.yml.
     */
    public static final String DATABASE_TYPE = "database.type";

    /**
     * Logging is not set up while the environment is post-processed, so messages are buffered here
     * and replayed in onApplicationEvent.
     */
    private static final DeferredLog LOGGER = new DeferredLog();

    /**
     * Post-process the given {@code environment}.
     *
     * @param environment the environment to post-process
     * @param application the application to which the environment belongs
     */
    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {

        // If database.type is unset this is null, and String.format then builds
        // "database-null.yml".
        String datasourceType = environment.getProperty(DATABASE_TYPE);
        // The application's own loader is used when it has one; otherwise a DefaultResourceLoader
        // resolves the plain file name against the class path.
        ResourceLoader resourceLoader = Optional.ofNullable(application.getResourceLoader())
                .orElse(new DefaultResourceLoader());
        loadDatasourceProperties(environment, datasourceType, resourceLoader);

    }

    private void loadDatasourceProperties(ConfigurableEnvironment environment, String datasourceType, ResourceLoader resourceLoader) {

        String datasourceResourceLocation = String.format("database-%s.yml", datasourceType);

        LOGGER.info("start up with datasource config: " + datasourceResourceLocation);

        Resource resource = resourceLoader.getResource(datasourceResourceLocation);
        // A missing file is only logged; startup continues without any datasource properties.
        if (!resource.exists()) {
            LOGGER.error("error to find datasource config resource :" + datasourceResourceLocation);
            return;
        }
        YamlPropertySourceLoader yamlPropertySourceLoader = new YamlPropertySourceLoader();
        try {
            // A YAML file holding several documents yields one PropertySource per document, and
            // they are appended in file order.
            List<PropertySource<?>> propertySources = yamlPropertySourceLoader.load(datasourceResourceLocation, resource);
            for (PropertySource<?> propertySource : propertySources) {
                // addLast gives these sources the lowest precedence among those already
                // registered.
                environment.getPropertySources().addLast(propertySource);
            }
        } catch (IOException e) {
            // load throws before the loop runs, so a parse failure adds none of the file's
            // sources.
            LOGGER.error("error to load datasource config resource :" + datasourceResourceLocation + ",exception" + e.getMessage());
        }
    }

    /**
     * Handle an application event.
     *
     * @param event the event to respond to
     */
    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        // Every application event replays whatever the deferred log has buffered to a logger for
        // this class.
        LOGGER.replayTo(DataSourceEnvironmentPostProcessor.class);
    }

}
