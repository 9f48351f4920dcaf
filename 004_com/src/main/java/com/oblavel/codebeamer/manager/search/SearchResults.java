package com.oblavel.codebeamer.manager.search;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileSymbolDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections.ListUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.search.Query;

/**
 * SearchResults is created for paginated search hits delivery.
 *
 * The hits are collected by their position and returned in position order,
 * the source file symbols are kept in a separate list.
 */
public class SearchResults implements Serializable {

    private static final Logger logger = Logger.getLogger(SearchResults.class);

    /**
     * Position-ordered copy of hitsMap, filled lazily by getHits.
     */
    private List<IdentifiableDto> hits = new LinkedList<IdentifiableDto>();

    /**
     * Keys are hit positions; the TreeMap keeps them ascending, which gives the order of hits.
     */
    private Map<Integer, IdentifiableDto> hitsMap = new TreeMap<Integer, IdentifiableDto>();

    private List<SourceFileSymbolDto> symbols;
    private Query searchQuery;
    private SearchParams searchParams;
    /**
     * Default cap on the number of positions accepted by addHit; both constructors taking a
     * hitLimit override it.
     */
    private int hitLimit = Config.getSearchConfig().getMaxSearchMatching();

    public SearchResults() {
    }

    public SearchResults(Query sourceQuery, int hitLimit) {
        this();
        this.searchQuery = sourceQuery;
        this.hitLimit = hitLimit;
    }

    public SearchResults(int hitLimit){
        this();
        this.hitLimit = hitLimit;
    }

    /**
     * Counts both the positional hits and the symbols.
     */
    public int getMatches() {
        int matches = getHits() == null ? 0 : getHits().size();
        matches += symbols == null ? 0 : symbols.size();

        return matches;
    }

    public Query getSearchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(Query sourceQuery) {
        this.searchQuery = sourceQuery;
    }

    public SearchParams getSearchParams() {
        return searchParams;
    }

    public void setSearchParams(SearchParams searchParams) {
        this.searchParams = searchParams;
    }

    public int getHitLimit() {
        return hitLimit;
    }

    @Override
    public String toString(){
        // Shows only the total of hits and symbols, not the hits themselves.
        return "SearchResults [hits=" + getMatches() + "]";
    }

    public List<IdentifiableDto> getIdentifiableHits() {
        return getHits();
    }

    /**
     * Returns all the hits and symbols, supposing values are not null, as a list
     * @return the hits followed by the symbols
     */
    public List<BaseDto> getAllHits(){

        List<BaseDto> allDtos = new LinkedList<BaseDto>();

        if (getHits() != null){
            allDtos.addAll(hits);
        }

        if (symbols != null){
            allDtos.addAll(symbols);
        }

        return allDtos;
    }

    // ------- USERS -------

    public List<UserDto> getUsers() {
        List<UserDto> users = getSubListForDto(UserDto.class);

        return users;
    }

    public int getUserCount(){
        return getSubListSizeForDto(UserDto.class);
    }

    // ------- PROJECTS -------

    public List<ProjectDto> getProjects() {
        return getSubListForDto(ProjectDto.class);
    }

    public List<ScmRepositoryDto> getRepositories(){
        return getSubListForDto(ScmRepositoryDto.class);
    }

    public int getProjectCount() {
        return getSubListSizeForDto(ProjectDto.class);
    }

    public int getRepositoryCount() {
        return getSubListSizeForDto(ScmRepositoryDto.class);
    }

    // ------- TRACKER ITEMS -------

    public List<TrackerItemDto> getTrackerItems(){
        return getSubListForDto(TrackerItemDto.class);
    }
    
    public int getTrackerItemCount(){
        return getSubListSizeForDto(TrackerItemDto.class);
    }
    
    // ------- FORUM POSTS -------
    
    public List<ForumPostDto> getForumPosts() {
        return getSubListForDto(ForumPostDto.class);
    }

    public int getForumPostCount() {
        return getSubListSizeForDto(ForumPostDto.class);   
    }

    // ------- DOCUMENTS -------

    public List<ArtifactDto> getDocuments() {
        return getSubListForDto(ArtifactDto.class);
    }

    public int getDocumentCount() {
        return getSubListSizeForDto(ArtifactDto.class);
    }

    // ------- BUILDS -------

    public List<BuildDto> getBuilds() {
        return getSubListForDto(BuildDto.class);
    }

    public int getBuildCount() {
        return getSubListSizeForDto(BuildDto.class);
    }

    // ------- SOURCE FILES -------

    public List<SourceFileDto> getFiles(){
        return getSubListForDto(SourceFileDto.class);
    }

    public int getSourceFileCount(){
        return getSubListSizeForDto(SourceFileDto.class);
    }

    // ------- SOURCE COMMITS -------

    public List<ScmChangeSetDto> getSourceCommits(){
        return getSubListForDto(ScmChangeSetDto.class);
    }

    public int getSourceCommitCount(){
        return getSubListSizeForDto(ScmChangeSetDto.class);
    }

    // ------- LABELS -------

    public List<LabelDto> getLabels(){
        return getSubListForDto(LabelDto.class);
    }

    public int getLabelCount(){
        return getSubListSizeForDto(LabelDto.class);
    }

    // ------- SOURCE FILE SYMBOLS -------

    public List<SourceFileSymbolDto> getSymbols(){
        // Never null; without symbols, the shared empty list from Commons Collections is returned.
        return symbols != null ? symbols : ListUtils.EMPTY_LIST;
    }

    public int getSymbolCount(){
        return symbols != null ? symbols.size() : 0;
    }

    public void setSymbols(List<SourceFileSymbolDto> symbols){
        this.symbols = symbols;
    }

    // ------- PRIMITIVES -------

    public <T extends IdentifiableDto> void addHit(T dto, Integer pos){

        // The cap counts distinct positions. Once it is reached, or when the position is null, the
        // hit is dropped silently.
        if (hitsMap.keySet().size() >= hitLimit || pos == null) {
            return;
        }

        // On a taken position the new hit wins, and the hit it replaced moves behind the highest
        // position: with positions 1, 2, 5 and a new hit at 2, the old one goes to 6.
        IdentifiableDto prev = hitsMap.put(pos, dto);

        if (prev != null) { // conflict! - collect next position
            Integer next = resolveNextAvailPos();
            hitsMap.put(next, prev);
            logger.warn("Position mapping conflict resolved: moved from "
                    + pos + " to " + next);
        }
    }

    /**
     * Returns next available position based on original mapping list
     * @return the position after the highest one in use
     */
    private Integer resolveNextAvailPos() {
        // The map is never empty here, since addHit has just put an entry; keys 3 and 7 give 8.
        List<Integer> keys = new ArrayList<Integer>(hitsMap.keySet()); // sorted, the map is a TreeMap
        return (keys.get(keys.size() - 1) + 1);
    }

   /**
    * Method to request a hit limiting by calling it explicitly. When the definitely returnable
    * hits are collected this method can be used to remove the items of the current list which
    * are over the allowed number
    */
    public void limitHits() {

        // only the symbols are limited here
        int fullSize = getMatches();
        // Only the symbols are cut, so that hits plus symbols equal hitLimit: with a limit of 10,
        // 4 hits and 9 symbols, 6 symbols are kept.
        if (symbols != null && fullSize > hitLimit){
            symbols = symbols.subList(0, hitLimit - getHits().size());
        }
    }

    // ---- private methods

    /**
     * Method to get a sublist for an arbitrary DTO object.
     * The dto should be instance of {@link IdentifiableDto}
     */
    @SuppressWarnings("unchecked")
    private <T extends IdentifiableDto> List<T> getSubListForDto(Class dto){
        List<T> dtos = new LinkedList<T>();

        // Null entries are skipped; the match uses isInstance, so subclasses of the given class
        // count too.
        for (IdentifiableDto hit : getHits()){
            if (hit != null && dto.isInstance(hit)){
                dtos.add((T)hit);
            }
        }

        return dtos;
    }

    private int getSubListSizeForDto(Class dto){

        int count = 0;

        for (IdentifiableDto hit : getHits()){
            if (hit != null && dto.isInstance(hit)){
                count++;
            }
        }

        return count;
    }

    /**
     * Method that's returns hits in list format. If the list is empty and hitMap is filled up, then it creates the list
     * @return the hits in position order
     */
    private List<IdentifiableDto> getHits(){

        // The list is filled from the map only while it is empty, so hits added after the first
        // fill are not in it. It is emptied only when the map is empty.
        if (hits.isEmpty() && !hitsMap.isEmpty()){ // fill hits
            for (Integer key : hitsMap.keySet()){
                hits.add(hitsMap.get(key));
            }
        } else if (hitsMap.isEmpty()) { // clear hits
            hits.clear();
        }

        return hits;
    }
}
