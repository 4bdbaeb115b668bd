// Stand-in for the Paper server API type io.papermc.paper.configuration.global.PaperGlobalConfiguration: only the members SentientMobs and bStats call.
package io.papermc.paper.configuration.global;

public class PaperGlobalConfiguration {

}
